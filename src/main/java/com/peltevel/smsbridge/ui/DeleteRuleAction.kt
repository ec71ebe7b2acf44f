/*
 * Builds a click callback that asks the view model to delete this rule by id.
 */
package com.peltevel.smsbridge.ui

import com.peltevel.smsbridge.data.RuleEntity

internal fun deleteRuleAction(vm: MainViewModel, r: RuleEntity): () -> Unit = { vm.deleteRule(r.id) }
