package tracking

/** Counts watched milliseconds for the screen held by its parent (DispatchTask kind 25). */
class ElapsedTracker(@JvmField val parent: Parent) {
    @JvmField var elapsedMs = 0L

    class Parent(@JvmField val screen: Any)
}
