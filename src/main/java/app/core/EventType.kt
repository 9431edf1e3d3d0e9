/*
 * Each entry's ordinal is its event id on the bus, so inserting or reordering entries renumbers
 * every later one; posters and listeners must agree on this order.
 */
package app.core

/**
 * Event ids by ordinal; one enum so that ids never collide.
 */
enum class EventType {
    OnCreate, OnResume, OnStop, OnActivityResult, OnBecomeActive, Init, RemoteConfig, AbTestConfig, RequestView,
    AFConversion, Login, PlatformLogin,
    SocialInvite, SocialFrom, SocialInviteCount, SocialInviteReward,
    Charge, ChargeProducts, ChargeFinish, ChargeRecovery, ChargeReady,
    Logout, Link,
    RewardAdLoad, RewardAdShow, FullVideoAdLoad, FullVideoAdShow, AppOpenAdLoad, AppOpenAdStart, AppOpenAdStop, BannerAdInit, BannerAdShow,
}
