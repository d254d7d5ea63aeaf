/*
 * Registers one platform-view entry when the provider is created. Its factory builds an H5GameView
 * from the Activity and initialises it with the given params and config. Its predicate is true
 * only for the cutFruit and expressDelivery identifiers. onCreate then returns true.
 */
package tech.velvivan.train

import android.app.Activity

import tech.velvivan.train.base.EmptyProvider
import tech.velvivan.train.base.TrainIdentifier
import tech.velvivan.train.base.TrainPlatformViewConfig
import tech.velvivan.train.base.TrainPlatformViewEntry
import tech.velvivan.train.base.TrainPlatformViewParams
import tech.velvivan.train.base.TrainPlatformViewRouter
import tech.velvivan.train.h5game.H5GameView

class TrainProvider : EmptyProvider() {

    override fun onCreate(): Boolean {

        val entries = arrayOf(
            TrainPlatformViewEntry(
                { activity: Activity?, params: TrainPlatformViewParams?, config: TrainPlatformViewConfig? ->
                    val view = H5GameView(activity!!)
                    view.initTrain(params, config)
                    view
                },
                {
                    it == TrainIdentifier.cutFruit ||
                            it == TrainIdentifier.expressDelivery
                }
            )
        )
        TrainPlatformViewRouter.register(*entries)

        return true
    }
}
