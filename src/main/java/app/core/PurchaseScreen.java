/*
 * Offers two paid actions behind the same blocking confirm prompt: activating the game, remembered
 * as a byte of 3 in the record store named activation, and adding 1000 gold to the scene's
 * inventory. prompt runs its own frame loop on the canvas buffer and, on confirm, calls
 * checkPurchased, which sends one text message. Each action is applied only when prompt returns
 * true, that is after a send reported 0.
 */
package app.core;

import app.Fonts;
import app.GameCanvas;
import app.Scene;
import app.effects.ImageEffects;
import rpg.battle.GameScene;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The pay-by-SMS screens: the activation of the game past map 11's gate, and the in-game shop.
 * Both are blocking prompts drawn into the canvas buffer; confirming sends one SMS.
 */
public final class PurchaseScreen {
    // 0 while the game is not activated, 3 once it is
    public int state;
    private final GameCanvas canvas;
    private final Scene scene;

    public PurchaseScreen(GameCanvas canvas, Scene scene) {
        this.canvas = canvas;
        this.scene = scene;
        state = 0;
        // A missing store or record throws and is ignored, so state stays 0; only a first byte of
        // 3 in record 1 counts as activated.
        try {
            RecordStore rs = RecordStore.openRecordStore("activation", false);
            if (rs.getRecord(1)[0] == 3)
                state = 3;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void showActivation() {
        if (prompt("激活正式版游戏,", "确认激活")) {
            // state is set before saving, so this session counts as activated even if the write
            // below fails.
            state = 3;
            try {
                RecordStore rs = RecordStore.openRecordStore("activation", true);
                byte[] data = {3};
                // The store holds one record: the first save adds it as record 1, later saves
                // overwrite it.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, 1);
                else
                    rs.setRecord(1, data, 0, 1);
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void showPurchase() {
        // The scene given to the constructor must be a GameScene here, or the cast throws.
        if (prompt("购买1000金币,", "确认购买"))
            ((GameScene) scene).inventory.addGold(1000);
    }

    /**
     * Sends one SMS. Returns 0 when it went out, -1 when it could not be sent.
     */
    public final int checkPurchased() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://10000");
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText("RPG");
            connection.send(message);
            connection.close();
            return 0;
        } catch (Exception e) {
            // Any failure, from opening the connection to sending, is reported as -1 rather than
            // thrown.
            return -1;
        }
    }

    // Shows what is bought and the price until key 32 goes back (false) or a confirmed SMS goes
    // out (true)
    private boolean prompt(String offer, String confirm) {
        String[] lines = {offer, "须发送1条信息,仅收取", "1元游戏资讯费(不含", "通讯费)."};
        Graphics g = canvas.getBuffer().getGraphics();
        g.setFont(Fonts.DIALOG_FONT);
        SceneNode frame = new SceneNode(0, 53, 240, 213);
        frame.setMode(1);
        int lineHeight = g.getFont().getHeight();
        // The panel spans the 240-pixel width from y 53, so bottom is 53 + 213 - 5 = 261, the
        // baseline of the two key hints.
        int bottom = frame.getY() + frame.getHeight() - 5;
        while (true) {
            frame.paint(g);
            g.setColor(0xffffff);
            for (int i = 0; i < lines.length; i++)
                g.drawString(lines[i], 120, frame.getY() + 10 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
            g.drawString(confirm, 5, bottom, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", 235, bottom, Graphics.BOTTOM | Graphics.RIGHT);
            // Back is checked before confirm, so with both keys held the prompt closes without
            // sending.
            if (GameCanvas.checkKey(32, true) == 1)
                return false;
            if (GameCanvas.checkKey(16, true) == 1) {
                ImageEffects.getInstance().drawPopup("短信发送中...", g);
                // Showing the popup before the blocking send lets the player see it while the
                // message goes out.
                canvas.waitFrame();
                boolean sent = checkPurchased() == 0;
                ImageEffects.getInstance().drawPopup(sent ? "购买成功!" : "发送失败!", g);
                canvas.waitFrame();
                pause(1500);
                // After a failed send the loop goes on, so the player may confirm again or go
                // back.
                if (sent)
                    return true;
            }
            canvas.waitFrame();
            // About 80 ms between polls keeps the loop, which blocks the scene, from spinning.
            pause(80);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
