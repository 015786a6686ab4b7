/*
 * 游戏的共享状态
 */
public final class GameData
{
    // 关卡: 0 超市, 1 学校, 2 公寓
    public static int stage;

    // 公寓里的房间 0..3, 其它关卡为 0
    public static int subStage;

    // 蚊子
    public static VampireScene player;

    // 地图
    public static MapView mapView;
}
