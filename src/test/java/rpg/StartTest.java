package rpg;

import static org.junit.Assert.assertEquals;

import app.Phone;

import org.junit.Test;

public class StartTest {
    public static class ReachesTitle implements Runnable {
        public void run() {
            Phone.waitFor("the title scene", new Phone.Until() {
                public boolean met() {
                    System.out.println("M " + System.currentTimeMillis() + " " + Main.instance);
                    return Main.instance != null && Phone.game() != null && Phone.scene() == 4;
                }
            });
            assertEquals(4, Phone.scene());
        }
    }

    @Test
    public void startShowsTheTitleAfterTheIntros() throws Exception {
        Phone.run(ReachesTitle.class);
    }
}
