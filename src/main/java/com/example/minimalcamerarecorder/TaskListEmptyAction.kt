/*
 * A singleton callback that does nothing when invoked.
 */
package com.example.minimalcamerarecorder

internal object TaskListEmptyAction : () -> Unit {
  override fun invoke() = Unit
}
