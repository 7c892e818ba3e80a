package com.brabefen.taov.arcade.infrastructure.mount;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * 当前服务端观察到的一条可用 MountPoint。
 * 类型明细的可变状态仍只保存在子级世界里，这里只是一份运行期 lease 快照。
 *
 * @param bodyId 物理绑定
 * @param mountId 注册表内稳定 ID
 * @param markerPos 子级世界中的 decoration 坐标
 * @param targetPos 子级世界中的实际 control chair 坐标
 * @param kind mount 执行类型
 * @param tags MountPoint 类型标签；只描述该 mount 在系统服务中的可用特征
 * @param priority 同一 body 内无人员叠加时的确定性顺序
 * @param lastSeenTick 最近一次 body 拓扑追从同步 tick
 */
public record MountPointLease(
		BodyId bodyId,
		MountId mountId,
		BlockPos markerPos,
		BlockPos targetPos,
		MountPointKind kind,
		Set<ArcadeTag> tags,
		int priority,
		long lastSeenTick
) {
	public MountPointLease {
		Objects.requireNonNull(bodyId, "bodyId");
		Objects.requireNonNull(mountId, "mountId");
		// Stored as immutable positions, so a mutable BlockPos passed in cannot change the lease
		// later.
		markerPos = Objects.requireNonNull(markerPos, "markerPos").immutable();
		targetPos = Objects.requireNonNull(targetPos, "targetPos").immutable();
		kind = kind == null ? MountPointKind.CONTROL_CHAIR : kind;
		// Null tags become an empty set. Otherwise an immutable copy is kept.
		tags = tags == null ? Set.of() : Set.copyOf(tags);
		tags.forEach(tag -> Objects.requireNonNull(tag, "tag"));
		// Negative priority and tick are clamped to 0, e.g. -3 becomes 0.
		priority = Math.max(0, priority);
		lastSeenTick = Math.max(0L, lastSeenTick);
	}
}
