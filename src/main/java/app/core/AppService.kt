package app.core

import android.app.Activity
import android.content.Context
import logging.LoggerFactory

/**
 * Records what the driver does in the app (screens started, push messages shown, registration
 * sent, errors) in the app's log.
 */
class AppService(context: Context) {
    private val logger = LoggerFactory.getLogger(context.javaClass)

    fun onActivityStart(activity: Activity) = logger.info("Экран ${activity.javaClass.simpleName}")

    fun onMessageShown() = logger.info("Показано push-сообщение")

    fun onRegistrationSent() = logger.info("Анкета регистрации отправлена")

    fun reportError(message: String) = logger.error(message)

    companion object {
        fun start(context: Context) = LoggerFactory.getLogger(AppService::class.java).info("Запуск ${context.packageName}")
    }
}
