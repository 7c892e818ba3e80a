package com.brabefen.taov.arcade.infrastructure.hud;

/**
 * 准星 HUD 抽象状态。
 * 只表达“这个 widget 现在是否可用及如何显示”，不暴露具体业务细节。
 */
public enum ArcadeCrosshairWidgetState {
    UNKNOWN,
    AVAILABLE,
    BLOCKED,
    COOLDOWN,
    ACTIVE,
}
