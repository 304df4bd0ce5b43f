/*
 * Helpers shared by the create-dev-env model: a logger, the localized messages handed to the
 * client library's model, and a wait for the first dev configuration selection that is not null.
 */
package com.intellij.space.gateway.spaceport.devEnv.createDevEnv

import circlet.rd.spaceport.devenv.CreateDevConfBasedDevEnvVm
import circlet.rd.spaceport.devenv.CreateDevEnvMessages
import com.intellij.space.gateway.messages.SpaceportGatewayBundle
import libraries.coroutines.extra.Lifetimed
import libraries.klogging.KLoggers
import runtime.reactive.awaitFirst

internal val LOG = KLoggers.logger(SpaceportCreateDevEnvVmImpl::class)

/**
 * A getter, so the bundle is consulted again on every read.
 */
internal val spaceportCreateDevEnvMessages
  get() = CreateDevEnvMessages(devConfNotSelected = SpaceportGatewayBundle.message("create.env.dev.conf.not.selected"))

internal suspend fun waitForInitialDevConfSelected(vm: CreateDevConfBasedDevEnvVm, lifetimed: Lifetimed) {
  vm.devConfVm.selected.awaitFirst(lifetimed.lifetime) { it != null }
}
