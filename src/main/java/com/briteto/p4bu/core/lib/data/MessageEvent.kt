/*
 * An app-wide notice by id, such as "msg:login_success", delivered through EventBus.
 */
package com.briteto.p4bu.core.lib.data

class MessageEvent(val id: String)
