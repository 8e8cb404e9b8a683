package app.render;

/** 画面が共有する画像の置き場（今は何も持たない）。 */
public final class ImageAtlas {
}
