package transfer2

/** Source tab of the transfer screen. */
enum class TransferSource { MOVIEBOX, LOCAL, RECEIVED }
