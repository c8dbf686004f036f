/**
 * 游戏所有状态需要实现的基础接口。
 */
public interface Screen
{
    /** 切换到下一个Screen前调用。 */
    void leave();
    
    /** 每帧调用一次，更新逻辑。 */
    void update();
    
    /** 绘制当前Screen画面。 */
    void render(javax.microedition.lcdui.Graphics canvas);
    
    /** 进入Screen时调用，可用来初始化事件。 */
    void enter();
}
