/*
 * Priorities that the scheduler settings key their delay configs by.
 */
package priority

enum class DeliveryPriority { DEFAULT, VERY_LOW, HIGHEST }
