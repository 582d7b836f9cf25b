/*
 * Posted after an update check has refreshed the strategy tables.
 */
package com.briteto.p4bu.core.lib.data

class UpdateEvent
