package taxi.meter

/** Состояние GPS-данных для точки заезда; у MsgTimeLimits в тексте — минуты с последней точки. */
enum class StatusMessage(val message: String?) {
    MsgNotGpsData("Нет данных GPS: точку заезда добавить нельзя"),
    MsgTimeLimits("GPS-данные получены %d мин. назад. Всё равно добавить точку заезда?"),
    Default(null),
}
