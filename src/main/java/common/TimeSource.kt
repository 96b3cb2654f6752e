package common

/** The clock that schedules and module lookups are timed by. */
class TimeSource
