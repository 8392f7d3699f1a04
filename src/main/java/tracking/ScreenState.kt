package tracking

/** Watch-limit flag of a screen, set once five minutes of watching have been counted. */
class ScreenState {
    @JvmField var limitReached = false
}
