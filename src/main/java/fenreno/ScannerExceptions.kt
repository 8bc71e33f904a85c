/*
 * Marker exceptions for misused scanner states, carrying no message of their own.
 */
package fenreno

class AlreadyPausedException : Exception()

class AlreadyStoppedException : Exception()

class AlreadyStartedException : Exception()

class ZoomWhenStoppedException : Exception()

class ZoomNotInRangeException : Exception()
