/*
 * Starts a QA automation run: it loads the automation data, and the run counts as going while
 * that data is present. AdmonMediation creates it only when the config enables automation.
 */
package `in`.mellavo.admon.automation

import `in`.mellavo.admon.util.Logger

class AutomationController {
    private var isAutomationRunning = false

    fun initialize() {
        isAutomationRunning = AutomationData.instance.loadData()
        Logger.d("Automation:", "AutomationController: automation running - $isAutomationRunning")
    }

    fun getIsAutomationRunning(): Boolean = isAutomationRunning
}
