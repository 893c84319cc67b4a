// Stand-in for the maker's dialog library (not the real package): plain scene2d dialogs on the
// game's stage, styled by the game's skin.
package common;

import app.solitaire.BaseScreen;
import platform.Callback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.ArrayList;

public class Dialogs {
    public static Dialog message(String title, String text) {
        Dialog dialog = create(title, text);
        dialog.button("OK");
        return dialog;
    }

    public static Dialog confirm(String title, String text, Runnable yes, Runnable no) {
        return choice(title, text, "Yes", yes, "No", no);
    }

    public static Dialog choice(String title, String text, String firstLabel, Runnable first, String secondLabel, Runnable second) {
        Dialog dialog = create(title, text);
        dialog.button(firstLabel, first);
        dialog.button(secondLabel, second);
        return dialog;
    }

    /** OK (or Enter) puts the field's text under "Text" in onEnter's values and runs it. **/
    public static Dialog textInput(String title, String text, String initialText, String hint, Callback onEnter,
                                   Runnable onCancel, TextField.TextFieldFilter filter) {
        Dialog dialog = create(title, text);
        TextField field = new TextField(initialText, BaseScreen.skin);
        field.setName("input");
        field.setMessageText(hint);
        field.setTextFieldFilter(filter);
        dialog.getContentTable().row();
        dialog.getContentTable().add(field).growX();
        Runnable enter = () -> {
            onEnter.values.put("Text", field.getText());
            onEnter.onResult();
        };
        dialog.button("OK", enter);
        dialog.button("Cancel", onCancel);
        dialog.key(Input.Keys.ENTER, enter);
        return dialog;
    }

    /** A button per label, two to a row; each runs its callback, a null one only closes. **/
    public static Dialog options(ArrayList<String> labels, ArrayList<Callback> callbacks) {
        Dialog dialog = create("", null);
        for (int i = 0; i < labels.size(); i++) {
            Callback callback = callbacks.get(i);
            dialog.button(labels.get(i), callback == null ? null : (Runnable) callback::onResult);
            if (i % 2 == 1) {
                dialog.getButtonTable().row();
            }
        }
        dialog.button("Close");
        return dialog;
    }

    /** May be called from any thread: the dialog is shown on the render thread. **/
    public static void show(Dialog dialog) {
        Gdx.app.postRunnable(() -> dialog.show(BaseScreen.stage));
    }

    public static void showInput(Dialog dialog) {
        Gdx.app.postRunnable(() -> {
            dialog.show(BaseScreen.stage);
            BaseScreen.stage.setKeyboardFocus(dialog.findActor("input"));
        });
    }

    public static void closeAll() {
        for (Actor actor : BaseScreen.stage.getActors().toArray(Actor.class)) {
            if (actor instanceof Dialog) {
                actor.remove();
            }
        }
    }

    private static Dialog create(String title, String text) {
        Dialog dialog = new Dialog(title, BaseScreen.skin) {
            @Override
            protected void result(Object object) {
                if (object instanceof Runnable) {
                    ((Runnable) object).run();
                }
            }
        };
        // Touches on a dialog stay in it, so the game's own stage listener never sees them.
        dialog.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.stop();
                return false;
            }
        });
        // A window's top padding is its title bar.
        float titleHeight = dialog.getTitleLabel().getPrefHeight();
        dialog.pad(titleHeight / 2).padTop(titleHeight * 1.5f);
        if (text != null) {
            Label label = new Label(text, BaseScreen.skin, "dialog");
            label.setWrap(true);
            dialog.getContentTable().add(label).width(BaseScreen.stage.getWidth() * 0.6f);
        }
        return dialog;
    }
}
