package rhen.taxiandroid.comm

/**
 * The state the "main form" must show. A new state makes the bus inactive until openMainForm
 * hands it to frmTemp (through frmToMainForm, which reads pendingState).
 */
class EventBus {
    @Volatile private var active = true
    @Volatile private var pending: StatePair? = null

    fun post(state: Int, subState: Int) {
        pending = StatePair(state, subState)
        active = false
    }

    fun activate() {
        active = true
    }

    fun isActive() = active

    fun pendingState(): StatePair? = pending
}

data class StatePair(val state: Int, val subState: Int)
