package extra;

/** 追加の機能の入り口（起動時に読み込んでおくだけで、今は何も持たない）。 */
public class ExtraModule {
}
