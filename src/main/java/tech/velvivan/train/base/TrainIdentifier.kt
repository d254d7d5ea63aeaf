/*
 * Names the training kinds; TrainProvider's entry matches only cutFruit and expressDelivery.
 */
package tech.velvivan.train.base

enum class TrainIdentifier {
    h5Game,

    cutFruit,
    expressDelivery,

    meditation,
    rocket,
    car,
    carNew,
    goldMine,
    treeGrow,

    selective,
    distributive,
    observational,
    conversion,
    continuous,
    memory,
}
