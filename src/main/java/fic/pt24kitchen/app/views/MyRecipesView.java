package fic.pt24kitchen.app.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import fic.pt24kitchen.app.R;

/**
 * O layout de {@code view_my_recipes.xml} é inserido dentro da
 * {@link MyRecipesView} de modo a esconder e mostrar a view de forma animada.
 * Para animar a entrada, a {@link android.view.View} {@code contentLayout} ao ser
 * inicializada, recebe um translateY de {@code -layoutHeight}
 * como posição inicial e percorre até ao {@code top} (0) no seu {@code expand}();
 */
public class MyRecipesView extends RelativeLayout {

    /* ------------------------------------------------------------------------------
     * Definicao dos atributos de 'classe'.
     * ------------------------------------------------------------------------------
     */
    private static final boolean API_11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    /**
     * Used for both expand and collapse; the background fade and the content slide share this
     * duration so they finish together.
     */
    private static final int ANIMATION_DURATION = 200;
    private static final String SAVED_INSTANCE_STATE = "savedInstanceState";
    private static final String EXPANDED_KEY = "expanded";
    private static final float MIN_ALPHA = 0f;
    private static final float MAX_ALPHA = .8f;

    private RelativeLayout contentLayout;
    private View bgView;
    private boolean isExpanded;
    private int layoutHeight;
    private ShowContentListener listener;

    /* ------------------------------------------------------------------------------
     * Definicao do interface para ser chamado o script correspondente a nossa
     * atividade ao da animacao quando acabar.
     * ------------------------------------------------------------------------------
     */
    public interface ShowContentListener {
        void showContent(int id);

        void hideContent(int id);
    }

    public void setListener(ShowContentListener listener) {
        this.listener = listener;
    }

    public MyRecipesView(Context context) {
        this(context, null);
    }

    /**
     * Método para construir o layout principal.
     * <br>Insere o layout a partir do XML e esconde o conteúdo acima do topo
     * da view, pronto para ser animado no {@code expand}().
     *
     * @param context de tipo {@code Context}
     * @param attrs   de tipo {@link android.util.AttributeSet}
     */
    public MyRecipesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Insere o XML no layout
        LayoutInflater.from(context).inflate(R.layout.view_my_recipes, this);
        // Obtendo a referencia para os atributos,
        // que são views definidadas no ficheiro .xml do layout
        contentLayout = (RelativeLayout) findViewById(R.id.myRecipesLayout);
        bgView = findViewById(R.id.bgView);
        bgView.setOnClickListener(hideClick);
        // Must come after setOnClickListener, which makes the view clickable again. The background
        // ignores taps until an expand animation has finished.
        bgView.setClickable(false);

        // Definindo a Propriedade da Animacao
        ViewHelper.setAlpha(bgView, MIN_ALPHA);

        // Permite que esta View receba foco em modo touch,
        // para receber o evento da tecla back
        setFocusableInTouchMode(true);
        // Definindo tamanho para usar na animação,
        // lendo o recurso do valor em dimens.xml
        layoutHeight = getResources().getDimensionPixelSize(R.dimen.my_recipes_layout_height);
        // Dependendo da version SDK que o app está a correr então
        // irá definir a altura da animação de maneiras diferentes
        ViewHelper.setTranslationY(contentLayout, -layoutHeight);

        // Below API 11 this also sets the top margin to -layoutHeight. From API 11 it does
        // nothing, and the translationY above alone hides the content.
        translateContent(false);
    }

    View.OnClickListener hideClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isExpanded) {
                collapse();
            }
        }
    };

    /**
     * Obtendo o evento quando a {@link MyRecipesView} estiver expanded
     */
    private Animator.AnimatorListener showAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            bgView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The state flips only when the animation ends. During an expand, taps and back
            // presses do not collapse, because they check this flag.
            isExpanded = true;
            bgView.setClickable(true);
            // Como não é possível usar um RelativeLayout com translationY no Android
            // API < 11, então temos que usar o método translateContent
            // para mexer com margins
            translateContent(isExpanded);

            if (listener != null) {
                listener.showContent(R.id.myRecipesLayout);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    private Animator.AnimatorListener hideAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            bgView.setVisibility(View.GONE);
            bgView.setClickable(false);

            // Reset so a later restore or expand starts from a transparent background.
            ViewHelper.setAlpha(bgView, MIN_ALPHA);

            isExpanded = false;
            translateContent(isExpanded);

            if (listener != null) {
                listener.hideContent(R.id.myRecipesLayout);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    public void expand() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(bgView, "alpha", MIN_ALPHA, MAX_ALPHA),
                ObjectAnimator.ofFloat(contentLayout, "translationY", 0));
        set.addListener(showAnimationListener);
        set.setDuration(ANIMATION_DURATION).start();
    }

    public void collapse() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(bgView, "alpha", MAX_ALPHA, MIN_ALPHA),
                ObjectAnimator.ofFloat(contentLayout, "translationY", -layoutHeight));
        set.addListener(hideAnimationListener);
        set.setDuration(ANIMATION_DURATION).start();
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Below API 11 the final position is also applied as a top margin: 0 when expanded,
     * -layoutHeight when collapsed. From API 11 the animated translationY already places the
     * content, so this does nothing.
     */
    private void translateContent(boolean isExpanded) {
        if (!API_11) {
            LayoutParams lp = (LayoutParams) contentLayout.getLayoutParams();
            lp.topMargin = isExpanded ? 0 : -layoutHeight;
            contentLayout.setLayoutParams(lp);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // The superclass state is nested under its own key. onRestoreInstanceState only unwraps
        // states that are a Bundle like this one.
        bundle.putParcelable(SAVED_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putBoolean(EXPANDED_KEY, isExpanded);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            isExpanded = bundle.getBoolean(EXPANDED_KEY);

            // Restoring skips the animation. Alpha and clickability are set directly to the
            // expanded values.
            if (isExpanded) {
                ViewHelper.setAlpha(bgView, MAX_ALPHA);
                bgView.setClickable(true);
            }

            ViewHelper.setTranslationY(contentLayout, isExpanded ? 0 : -layoutHeight);
            translateContent(isExpanded);

            // The superclass gets back exactly the Parcelable it produced, not the wrapping
            // Bundle.
            super.onRestoreInstanceState(bundle.getParcelable(SAVED_INSTANCE_STATE));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev) {
        boolean handled = false;

        // Back collapses only a fully expanded view. Any other key-up goes to default handling.
        // Receiving it needs the focusable-in-touch-mode setting from the constructor.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && isExpanded) {
            collapse();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, ev);
        }

        return handled;
    }
}
