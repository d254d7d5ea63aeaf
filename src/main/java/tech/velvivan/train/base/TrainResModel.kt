/*
 * Couples a resource's kind with the url it is loaded from.
 */
package tech.velvivan.train.base

data class TrainResModel(
    val type: TrainResType,
    val url: String,
) {

}
