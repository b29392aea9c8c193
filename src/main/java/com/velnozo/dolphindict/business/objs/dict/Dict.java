/*
 * Carries one dictionary entry as the API sends it, filled by Gson. The nested classes each hold
 * one pronunciation or one short translation, and all of them are read through getters only.
 */
package com.velnozo.dolphindict.business.objs.dict;

import java.util.List;

/**
 * A dictionary entry: the word (wd), its pronunciations (po) and short translations (st).
 */
public class Dict {
    private String wd;
    /**
     * Both lists stay null, not empty, when the reply leaves them out, because Gson sets only the
     * fields it finds.
     */
    private List<Pronunciation> po;
    private List<ShortTranslation> st;

    public String getWd() {
        return wd;
    }

    public List<Pronunciation> getPo() {
        return po;
    }

    public List<ShortTranslation> getSt() {
        return st;
    }

    /**
     * la is the accent ("uk", "us"), po the phonetic text, url its audio.
     */
    public static class Pronunciation {
        private String la;
        private String po;
        private String url;

        public String getLa() {
            return la;
        }

        public String getPo() {
            return po;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * ps is the part of speech, tr the translation.
     */
    public static class ShortTranslation {
        private String ps;
        private String tr;

        public String getPs() {
            return ps;
        }

        public String getTr() {
            return tr;
        }
    }
}
