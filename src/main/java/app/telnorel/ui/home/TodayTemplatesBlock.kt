/*
 * Fetches gym templates for the "whatsapp" argument through the container when invoked.
 */
package app.telnorel.ui.home

import app.telnorel.AppContainer
import app.telnorel.data.Template

class TodayTemplatesBlock(private val container: AppContainer) {
    suspend operator fun invoke(): List<Template> = container.gym.templates("whatsapp")
}
