package app.telnorel.data

/** Filter of the members list. */
enum class MemberFilter(val label: String) {
    All("All"),
    Active("Active"),
    Expiring("Expiring"),
    Expired("Expired"),
    /**
     * Label differs from the constant name here, so compare constants, not labels.
     */
    Inactive("Inactive 2+ days"),
    Inside("Inside now")
}
