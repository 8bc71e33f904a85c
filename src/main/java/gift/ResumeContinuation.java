package gift;

import datastore.FileStore;

public final class ResumeContinuation extends m6.c_2 {
    public final FileStore cacheRef;
    public ResumeContinuation(FileStore cache, m6.c_2 completion) {
        super(completion);
        this.cacheRef = cache;
    }

    public FileStore owner;
    public String source;
    public int stage;
    public Object result;
    public int label;

    /**
     * Stores the resumed value and sets the sign bit of label to mark a resume. fetch is then
     * re-entered with this object so it can continue from the saved state.
     */
    @Override
    public final Object m(Object result) {
        this.result = result;
        int resultTag1 = Integer.MIN_VALUE;
        this.label |= resultTag1;
        FileStore receiver = this.cacheRef;
        return FileStore.fetch(receiver, null, this);
    }
}
