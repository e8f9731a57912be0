package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import host.Host
import host.HostileMob

/** Spawns a hostile mob at the position and returns it. */
internal fun mob(host: Host, at: String): HostileMob {
    host.run("spawn $at")
    return host.server.overworld().allEntities.filterIsInstance<HostileMob>().last()
}

/** Calls the hellpod of the type in at the position and ticks until it has deployed (at most 400 ticks). */
internal inline fun <reified T : AbstractHellpodEntity> deploy(host: Host, type: String, at: String): T {
    host.run("summon sbw_helldiver:$type $at")
    val pod = host.server.overworld().allEntities.filterIsInstance<T>().single()
    repeat(400) { if (pod.phase != Phase.ACTIVE) host.tick(1) }
    return pod
}
