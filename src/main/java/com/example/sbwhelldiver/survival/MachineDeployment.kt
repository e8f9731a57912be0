/*
 * Checks at start-up that every machine's deployment code is unique. The mod has no machine yet,
 * so there is no code to check.
 */
package com.example.sbwhelldiver.survival

object MachineDeployment {
    /** Deployment codes of the machines, by machine id. */
    private val codes = emptyMap<String, String>()

    fun checkCodes() {
        val repeated = codes.entries.groupBy { it.value }.filterValues { it.size > 1 }
        check(repeated.isEmpty()) { "Machines share deployment codes: $repeated" }
    }
}
