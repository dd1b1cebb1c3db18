/*
 * Task that builds an Attributes subject from a fragment's runtime class and its position, using a
 * fixed subject key and no parent class. It passes the subject, together with the client's current
 * state, to a ViewExperimentBinder. The state is read from the owner's client when run executes,
 * not when the task is created.
 */
package com.apptimize;

class FragmentSubjectTask extends Task {
    final ViewEventListener owner;
    final Object fragment;
    final int pos;
    final ViewExperimentBinder rootNode;

    FragmentSubjectTask(
            ViewEventListener owner,
            Object fragment,
            int pos,
            ViewExperimentBinder rootNode) {
        this.owner = owner;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // The null third argument leaves the parent class unset. fragment must be non-null,
        // because getClass is called on it.
        final Attributes s = SubjectFactory.create(subjectKey, fragment.getClass(), null, pos);
        rootNode.updateSubject(s, owner.client.currentState);
    }

    // Decodes the XOR-masked subject key.
    static {
        int i, j;
        char[] chars;

        chars = ("").toCharArray();
        for (j = 0; j < chars.length; j++) {
            switch (j % 5) {
            case 0: i = 71; break;
            case 1: i = 65; break;
            case 2: i = 49; break;
            case 3: i = 112; break;
            default: i = 71;
            }
            chars[j] ^= ((char) i);
        }
        subjectKey = (new String(chars)).intern();
    }

    private static final String subjectKey;
}
