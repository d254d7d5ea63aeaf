/*
 * A FrameLayout base that each training view extends. It adds headband and volume callbacks, plus
 * slots for train-state and resource-load listeners. initTrain stores params and config for
 * subclasses. Subclasses supply state changes, resource loading and teardown.
 */
package tech.velvivan.train.base

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class BaseTrainPlatformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), HeadbandListener, AudioController {

    var trainStateListener: TrainStateListener? = null
    var resourceLoadListener: ResourceLoadListener? = null

    var params: TrainPlatformViewParams? = null
    var config: TrainPlatformViewConfig? = null

    open fun initTrain(params: TrainPlatformViewParams?, config: TrainPlatformViewConfig?) {
        this.params = params
        this.config = config
    }

    abstract fun changeTrainState(target: TrainState)

    abstract fun loadResource()

    abstract fun dispose()
}
