package app.model;

/** 店に置けるものの基底。kind は種類の番号。 */
public class Region extends Entity {
    public int kind;
}
