/*
 * Holds one process-wide snapshot of the current headband and republishes changes as RxJava
 * streams. Setters are internal to the module. firmwareRevision and type push the whole object to
 * headbandSubject only once their paired fields are non-empty, while state and batteryLevel emit
 * each new value. Attention, meditation and social-engagement readings are not stored, only
 * forwarded. PublishSubjects do not replay, so a subscriber sees only values emitted after it
 * subscribes.
 */
package tech.velvivan.headband_sdk

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object FlutterGlobalHeadband {

    var id: String = ""
        internal set
    var name: String = ""
        internal set
    var serialNumber: String = ""
        internal set
    var firmwareRevision: String = ""
        internal set(value) {
            field = value
            // Emits only when both serial number and firmware are non-empty, so serialNumber must
            // be set first; setting serialNumber alone never emits.
            if (serialNumber.isEmpty() || firmwareRevision.isEmpty()) return
            headbandSubject.onNext(this)
        }
    var type: HeadbandType = HeadbandType.NONE
        internal set(value) {
            field = value
            // Same rule keyed on id and name: if either is still empty, the new type is stored
            // without notifying subscribers.
            if (id.isEmpty() || name.isEmpty()) return
            headbandSubject.onNext(this)
        }
    var state: HeadbandState = HeadbandState.DISCONNECTED
        internal set(value) {
            field = value
            stateSubject.onNext(value)
        }

    /**
     * Stays -1 until the first battery update arrives.
     */
    var batteryLevel: Int = -1
        internal set(value) {
            field = value
            batteryLevelSubject.onNext(value)
        }

    private val headbandSubject: PublishSubject<FlutterGlobalHeadband> = PublishSubject.create()
    private val stateSubject: PublishSubject<HeadbandState> = PublishSubject.create()
    private val batteryLevelSubject: PublishSubject<Int> = PublishSubject.create()

    private val attentionSubject: PublishSubject<Double> = PublishSubject.create()
    private val meditationSubject: PublishSubject<Double> = PublishSubject.create()
    private val socialEngagementSubject: PublishSubject<Double> = PublishSubject.create()

    internal fun setAttention(attention: Double) {
        attentionSubject.onNext(attention)
    }

    internal fun setMeditation(meditation: Double) {
        meditationSubject.onNext(meditation)
    }

    internal fun setSocialEngagement(socialEngagement: Double) {
        socialEngagementSubject.onNext(socialEngagement)
    }

    fun onHeadbandChanged(): Observable<FlutterGlobalHeadband> = headbandSubject

    fun onStateChanged(): Observable<HeadbandState> = stateSubject

    fun onBatteryLevelChanged(): Observable<Int> = batteryLevelSubject

    fun onAttention(): Observable<Double> = attentionSubject

    fun onMeditation(): Observable<Double> = meditationSubject

    fun onSocialEngagement(): Observable<Double> = socialEngagementSubject
}
