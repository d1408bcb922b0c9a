/*
 * Keeps the optional delegate that trainers notify while training; it starts null until set.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

public abstract class AbstractClassifierTrainer<C>
implements EditorClassifierTrainer<C> {
    
    private Delegate mDelegate;

    @Override
    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public void setDelegate(Delegate inDelegate) {
        mDelegate = inDelegate;
    }
    
}
