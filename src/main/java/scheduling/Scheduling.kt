package scheduling

import common.TimeSource
import priority.DeliveryPriority

enum class ScheduleFlag { DEVICE_IDLE }

/** Delay and longest wait, in milliseconds, for one priority. */
data class PriorityConfig(val delta: Long, val maxDelay: Long, val flags: Set<ScheduleFlag>)

/**
 * PriorityConfig is a data class, so maps of configs compare by value, as the tests rely on.
 */
class SchedulerSettings(val clock: TimeSource, val configs: Map<DeliveryPriority, PriorityConfig>)
