/*
 * Shared text constants: the names of the five equipment slots, the help screen lines and the
 * credit lines, which implementing classes read unqualified.
 */
package app;

public interface GameTexts extends Fonts {
    String[] equipSlots = new String[] {"头部", "手", "身体", "脚部", "饰品"};
    String[] helpLines = new String[] {
        "游戏操作说明", "方向/2468键 移动", "左软键 确认", "确定/5键  确认", "#键/右软键 取消/菜单", "1/3键 选人(菜单界面)", "*号键 商店"
    };
    String[] creditLines = new String[] {"", "示例工作室正版游戏", "游戏开发商", "Sample Team", "邮箱 support", "@mail.example", "客服电话", "000-00000000"};


}
