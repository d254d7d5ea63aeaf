/*
 * Kinds of training resource; parsing matches these constant names exactly.
 */
package tech.velvivan.train.base

enum class TrainResType {
    doc,
    audio,
    video,
    file,
    subtitle,
    guideVideo,
    guideAudio,
    image
}
