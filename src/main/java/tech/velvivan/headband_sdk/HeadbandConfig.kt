/*
 * The feedback handler must be assigned before any submitFeedback call, else access throws
 * UninitializedPropertyAccessException.
 */
package tech.velvivan.headband_sdk

object HeadbandConfig {
    lateinit var feedbackCallback: (String) -> Unit
}
