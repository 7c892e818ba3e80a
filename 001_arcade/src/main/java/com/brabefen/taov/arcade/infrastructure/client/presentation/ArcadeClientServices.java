/*
 * The set of client services handed to a match presentation. A render lookup is optional: by
 * default it returns nothing for every body.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.session.client.ClientActorDestroyNoticeStore;

public interface ArcadeClientServices {
    ClientCommandSender commands();

    ClientBodyPoseService bodyPoses();

    default ClientBodyRenderLookup bodyRenderLookup() {
        return ClientBodyRenderLookup.NONE;
    }

    ClientActorDestroyNoticeStore destroyNotices();
}
