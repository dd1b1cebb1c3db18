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
        final Attributes s = SubjectFactory.create(subjectKey, fragment.getClass(), null, pos);
        rootNode.updateSubject(s, owner.client.currentState);
    }

    // Decodes the XOR-masked subject key.
    static {
        int i, fi6;
        char[] fi5;

        fi5 = ("").toCharArray();
        for (fi6 = 0; fi6 < fi5.length; fi6++) {
            switch (fi6 % 5) {
            case 0: i = 71; break;
            case 1: i = 65; break;
            case 2: i = 49; break;
            case 3: i = 112; break;
            default: i = 71;
            }
            fi5[fi6] ^= ((char) i);
        }
        subjectKey = (new String(fi5)).intern();
    }

    private static final String subjectKey;
}
