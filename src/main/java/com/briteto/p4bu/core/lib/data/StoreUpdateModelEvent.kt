/*
 * Carries a single AppViewModel to whoever receives this event object.
 */
package com.briteto.p4bu.core.lib.data

import com.briteto.p4bu.ii.lib.entities.AppViewModel

class StoreUpdateModelEvent(val appViewModel: AppViewModel)
