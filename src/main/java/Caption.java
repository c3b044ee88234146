import javax.microedition.lcdui.Graphics;

public final class Caption {
    private static final String[] keyLabels = new String[]{".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};
    private static int[] keyCodes = null;
    private String text;
    private int repeatTimer;
    private int maxLength;
    private int lastKey;
    private StatusRecord renderer;
    private int blinkTime;
    private boolean done;
    private int mode;

    public Caption(String text, StatusRecord renderer, int maxLength, int mode) {
        this.renderer = renderer;
        this.maxLength = maxLength;
        this.text = text;
        this.done = false;
        this.mode = mode;
        initKeyCodes();
    }

    public final boolean handleKey(int delta) {
        this.blinkTime += delta;
        this.repeatTimer -= delta;
        if (this.repeatTimer < 0) {
            this.repeatTimer = 0;
        }
        if (GameCanvas.isDirty()) {
            if (GameCanvas.getKeyState() == 128 || GameCanvas.getKeyState() == 256) {
                GameCanvas.resetKeys();
                if (this.text.length() > 0) {
                    this.text = this.text.substring(0, this.text.length() - 1);
                    return false;
                }
                this.done = false;
                return true;
            }
            if (GameCanvas.getKeyState() == 64) {
                GameCanvas.resetKeys();
                this.done = true;
                return true;
            }
            if (GameCanvas.getKeyState() == 8 && GameCanvas.getLastKey() != GameCanvas.getMappedKeyCode(11)) {
                this.repeatTimer = 0;
            } else {
                if (GameCanvas.getLastKey() == 0) {
                    return false;
                }
                int k = GameCanvas.getLastKey();
                int keyIdx = -1;
                for (int i = 0; i < keyCodes.length; ++i) {
                    if (k != keyCodes[i]) continue;
                    keyIdx = i;
                    break;
                }
                if (keyIdx >= 0) {
                    // a repeated press of the same key within the timeout cycles the last character
                    if (this.repeatTimer > 0 && keyIdx == this.lastKey && this.text.length() > 0) {
                        char prev = this.text.charAt(this.text.length() - 1);
                        char next = '\u0000';
                        switch (this.mode) {
                            case 0: {
                                next = Caption.nextChar(keyIdx, prev);
                                this.repeatTimer = 500;
                                break;
                            }
                            case 1: {
                                next = Caption.nextLetter(keyIdx, prev);
                                this.repeatTimer = 500;
                                break;
                            }
                            case 2: {
                                next = Caption.nextDigit(keyIdx, prev);
                                this.repeatTimer = 0;
                                break;
                            }
                        }
                        if (next != '\u0000') {
                            this.text = new StringBuffer().append(this.text.substring(0, this.text.length() - 1)).append(next).toString();
                        }
                        this.lastKey = keyIdx;
                    } else {
                        this.appendKey(keyIdx);
                    }
                }
            }
            GameCanvas.resetKeys();
        }
        return false;
    }

    public final void paint(Graphics g) {
        if ((this.blinkTime / 500 & 1) == 0) {
            this.renderer.drawText(g, new StringBuffer().append(this.text).append('_').toString(), 0, 0, 0);
        } else {
            this.renderer.drawText(g, this.text, 0, 0, 0);
        }
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isDone() {
        return this.done;
    }

    public static void initKeyCodes() {
        if (keyCodes != null) {
            return;
        }
        keyCodes = new int[12];
        keyCodes[0] = GameCanvas.getMappedKeyCode(6);
        keyCodes[1] = GameCanvas.getMappedKeyCode(7);
        keyCodes[2] = GameCanvas.getMappedKeyCode(8);
        keyCodes[3] = GameCanvas.getMappedKeyCode(9);
        keyCodes[4] = GameCanvas.getMappedKeyCode(10);
        keyCodes[5] = GameCanvas.getMappedKeyCode(11);
        keyCodes[6] = GameCanvas.getMappedKeyCode(12);
        keyCodes[7] = GameCanvas.getMappedKeyCode(13);
        keyCodes[8] = GameCanvas.getMappedKeyCode(14);
        keyCodes[9] = GameCanvas.getMappedKeyCode(15);
        keyCodes[10] = GameCanvas.getMappedKeyCode(19);
        keyCodes[11] = GameCanvas.getMappedKeyCode(18);
    }

    private void appendKey(int k) {
        if (this.text.length() < this.maxLength) {
            char next = '\u0000';
            switch (this.mode) {
                case 0: {
                    next =keyLabels[k].charAt(0);
                    this.repeatTimer = 500;
                    break;
                }
                case 1: {
                    // a label's first letter is its first character; one with no letter gives that
                    // character, as nextLetter does
                    next = keyLabels[k].charAt(0);
                    this.repeatTimer = 500;
                    break;
                }
                case 2: {
                    next = Caption.nextDigit(k, keyLabels[k].charAt(0));
                    this.repeatTimer = 0;
                    break;
                }
            }
            if (next != '\u0000') {
                this.text = new StringBuffer().append(this.text).append(next).toString();
            }
            this.lastKey = k;
        }
    }

    private static char nextChar(int _key, char current) {
        int idx = keyLabels[_key].indexOf(current);
        ++idx;
        if (idx >= keyLabels[_key].length()) {
            idx = 0;
        }
        return keyLabels[_key].charAt(idx);
    }

    private static char nextLetter(int _key, char current) {
        char first = current;
        char result = current;
        do {
            result = Caption.nextChar(_key, result);
        } while (first != result && (result < 'A' || result > 'Z'));
        return result;
    }

    private static char nextDigit(int _key, char current) {
        char first = current;
        char result = current;
        while (true) {
            result = Caption.nextChar(_key, result);
            if (result >= '0' && result <= '9') {
                return result;
            }
            if (first == result) {
                return '\u0000';
            }
        }
    }
}
