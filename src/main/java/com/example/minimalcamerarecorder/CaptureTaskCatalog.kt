package com.example.minimalcamerarecorder

/** The capture checklist of a shop build-out project: one photo per task, in this order. */
object CaptureTaskCatalog {
    data class Task(val title: String, val instruction: String)

    val items: List<Task> = listOf(
        Task("门店外观", "站在门店正前方，拍下完整门头和招牌"),
        Task("入口通道", "从入口向内拍摄，包含地面和通道宽度"),
        Task("店内全景", "站在入口内侧，拍下店内整体布局"),
        Task("主形象墙", "正对形象墙拍摄，画面水平、无遮挡"),
        Task("陈列货架", "拍下主要陈列区的货架与商品摆放"),
        Task("展示桌台", "拍下中岛展示桌及桌面陈列"),
        Task("收银台", "拍下收银台正面及台面设备"),
        Task("灯光效果", "开启全部灯光，拍下顶部照明效果"),
        Task("地面完成", "拍下地面铺装，确认无破损和污渍"),
        Task("墙面完成", "拍下侧墙和墙角的完成情况"),
        Task("试衣 / 体验区", "拍下体验区或试衣间的内部"),
        Task("仓储区域", "拍下仓库或储物区的整理情况"),
        Task("电气设备", "拍下配电箱、插座和设备运行状态"),
        Task("消防设施", "拍下灭火器、疏散标识和应急灯"),
        Task("清洁交付", "施工完毕后拍下整洁的现场全景")
    )

    val count: Int get() = items.size
}
