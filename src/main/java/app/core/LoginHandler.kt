/*
 * Completes a platform login by saving the converted uid, a new token and profile fields into
 * `AppSession`. It then records the login through `UserManager`. It either notifies `callEvent` at
 * once or marks a merge as pending. A callback then hands later login data to `LoginRequest`.
 */
package app.core

open class LoginHandler(
        protected val manager: UserManager,
        private val callEvent: Int = EventType.Login.ordinal) {

    companion object {
        private val logger = Logger(LoginHandler::class)
    }


    /**
     * 用户登陆成功，保存信息
     */
    fun login(user: LoginUser, type: String) {

        // This event is posted before any session data has been written.
        EventBus.post(EventType.PlatformLogin.ordinal, 1)

        /*
         * 保存登陆信息
         */
        val uid = UidConverter.convert(user.getOpenId())

        logger.debug { "handleLoginSuccess,uid=$uid" }
        //保存本地缓存
        AppSession.user().setUid(uid)
        // The token is built from the converted uid, not from the raw open id.
        AppSession.user().setToken(manager.createToken(uid))

        logger.debug { "handleLoginSuccess,token=${AppSession.user().getToken()}" }

        //初始化用户信息
        val profile = manager.getProfile(user.getAccountId()).run {
            // Only a profile that has no display name gets the login type as its name and is saved
            // back.
            if (getDisplayName() == null) {
                setDisplayName(type)//用第三方平台名称更新display-name
                manager.saveProfile(this)
            }
            this
        }

        logger.debug { "handleLoginSuccess,profile=$profile" }

        //通知登陆成功
        val isReconnect = AppSession.reconnecting().value
        val hasAvatar = !profile.getAvatar().isNullOrEmpty()
        // Avatar and gender are copied only when the profile has a non-empty avatar.
        if (hasAvatar) {
            AppSession.user().apply {
                setAvatar(profile.getAvatar())
                setGender(profile.getGender())
            }
        }

        AppSession.user().apply {
            setLevel(profile.getLevel())
            setPlatformToken(user.getPlatformToken())
            setExpireTime(user.getExpireTime())
        }

        manager.recordLogin(type, profile.getDisplayName() ?: type, user.getExtra())

        // Login is notified now unless this is a reconnect with no avatar. In that case, for
        // example, nothing is notified here and `LoginRequest` later gets `pendingMerge` as true.
        val pendingMerge = if (hasAvatar || !isReconnect) {
            manager.notifyLogin(callEvent)
            false
        } else {
            true
        }

        /* 将合并处理推入EventBus中 */
        user.setCallback(EventBus.subscribe { _: Int, info: String, _: EventContext ->
            LoginRequest(manager, callEvent).process(uid, info, pendingMerge)
        })
    }


    /**
     * Does nothing here, so subclasses may override it.
     */
    open fun onInteractive(interactive: Boolean) {
        // 供子类覆盖
    }
}
