package app.screen;

/** 床の画面の選択の印（BoardView の selector の型。ほかに使うものはない）。 */
final class Selector {
}
