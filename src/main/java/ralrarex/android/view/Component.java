package ralrarex.android.view;

/** 画面が受け取る要求。 */
public interface Component {
}
