/*
 * Bound to one activity, it passes each stream it receives to that activity's playChannel.
 */
package com.alroro.dinotv

import kotlin.jvm.internal.FunctionReferenceImpl

private class PlayChannelFunction(activity: MobileGuideActivity) : FunctionReferenceImpl(
    1,
    activity,
    MobileGuideActivity::class.java,
    "playChannel",
    "playChannel(Lcom/alroro/dinotv/LiveStream;)V",
    0
), Function1<LiveStream, Any?> {
    /**
     * The receiver is the activity given to the constructor.
     */
    override fun invoke(stream: LiveStream) = (receiver as MobileGuideActivity).playChannel(stream)
}
