/*
 * Carries a list of AppViewModels paired with one ChannelOption value.
 */
package com.briteto.p4bu.core.lib.data

import com.briteto.p4bu.ii.lib.entities.AppViewModel
import com.briteto.p4bu.ii.lib.entities.ChannelOption

class StoreUpdateModelsEvent(val appViewModels: List<AppViewModel>, val option: ChannelOption)
