/*
 * Callbacks for training lifecycle events; only completion carries a result map.
 */
package tech.velvivan.train.base

interface TrainStateListener {

    fun onTrainStart()

    fun onTrainPause()

    fun onTrainResume()

    fun onTrainDone(params: Map<String, Any>)

    fun onTrainRelease()

}
