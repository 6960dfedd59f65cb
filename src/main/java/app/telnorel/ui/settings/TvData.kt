/*
 * Holds a TvSettings value and a Gym together as one value.
 */
package app.telnorel.ui.settings

import app.telnorel.data.Gym
import app.telnorel.data.TvSettings

/**
 * Equality, hashCode and copy compare or replace both properties together.
 */
internal data class TvData(val settings: TvSettings, val gym: Gym)
