/*
 * UBDB.so: the debugger's uBasic engine, called through JNI by UBEngine (default package).
 * It keeps a copy of the script, runs it line by line on the thread that calls NstartScript,
 * and reports each line, variable, message, sleep and the end back to that UBEngine object.
 * Language: one statement a line, 32-bit integers, the 52 variables a-z and A-Z.
 */
#include <jni.h>
#include <ctype.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NVARS 52
#define MAXSTACK 10
#define MAXTEXT 256

static char *text;
static char **lines;
static int nlines;
static jint vars[NVARS];
static volatile int stopflag;
static int gosubs[MAXSTACK], ngosub;
static struct forloop { int var, line; jint to, step; } fors[MAXSTACK];
static int nfor;

/* the running call: its JNIEnv, the UBEngine object and where the parser stands */
static JNIEnv *env;
static jobject engine;
static jmethodID executeLine, setVar, displayMsg, scriptEnded, doSleep;
static jmethodID getFunVal, getPropVal, setPropVal, getTime, getDaySeconds;
static int lineno, pc;
static const char *p;
static jmp_buf fail;
static char errmsg[MAXTEXT + 32];

static void error(const char *what, const char *name)
{
    snprintf(errmsg, sizeof errmsg, "line %d: %s%s\r\n", lineno + 1, what, name);
    longjmp(fail, 1);
}

static void checkjava(void)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        error("exception in the debugger", "");
    }
}

static jint callint(jmethodID m, jint a, jint b)
{
    jint r = (*env)->CallIntMethod(env, engine, m, a, b);
    checkjava();
    return r;
}

static void callvoid(jmethodID m, jint a, jint b)
{
    (*env)->CallVoidMethod(env, engine, m, a, b);
    checkjava();
}

/* shows text in the message area; the caller checks for an exception */
static void message(const char *text)
{
    jstring j = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, engine, displayMsg, j);
    (*env)->DeleteLocalRef(env, j);
}

static void skipws(void)
{
    while (*p == ' ' || *p == '\t')
        p++;
}

static int isword(char c)
{
    return isalnum((unsigned char)c) || c == '_';
}

/* takes s (a keyword or a symbol) if it stands next on the line */
static int accept(const char *s)
{
    size_t n = strlen(s);
    skipws();
    if (strncmp(p, s, n) || (isword(s[0]) && isword(p[n])))
        return 0;
    p += n;
    return 1;
}

/* whether the statement ends here: at the end of the line or at an "else" */
static int atend(void)
{
    const char *q;
    int e;
    skipws();
    q = p;
    e = accept("else");
    p = q;
    return e || !*p;
}

static void expect(const char *s)
{
    if (!accept(s))
        error("syntax error", "");
}

/* the number of the variable that stands next, or -1 */
static int variable(void)
{
    skipws();
    if (!isalpha((unsigned char)*p) || isword(p[1]))
        return -1;
    return islower((unsigned char)*p) ? *p - 'a' : *p - 'A' + 26;
}

/* reads a "string" into buf; 0 if none stands next */
static int string(char *buf)
{
    const char *end;
    skipws();
    if (*p != '"')
        return 0;
    if (!(end = strchr(p + 1, '"')))
        error("syntax error", "");
    snprintf(buf, MAXTEXT, "%.*s", (int)(end - p - 1), p + 1);
    p = end + 1;
    return 1;
}

static void assign(int v, jint value)
{
    vars[v] = value;
    callvoid(setVar, v, value);
}

static const char *keywords[] = {
    "let", "print", "if", "then", "else", "goto", "gosub", "return", "for", "to", "step",
    "next", "sleep", "end", "rem", "and", "or", "not", "get_time", "get_tick_count",
    "get_day_seconds", "get_prop", "set_prop", "playsound", NULL
};

/*
 * A camera function: any other word of two or more letters. Its key is the word, or the word,
 * a space and the "string" after it; its value is the one set for that key in the Functions list.
 */
static int function(jint *value)
{
    char word[MAXTEXT], s[MAXTEXT], key[2 * MAXTEXT];
    const char **k;
    jstring j;
    int n = 0;
    skipws();
    while (isword(p[n]))
        n++;
    if (n < 2 || !isalpha((unsigned char)*p))
        return 0;
    snprintf(word, sizeof word, "%.*s", n, p);
    for (k = keywords; *k; k++)
        if (!strcmp(*k, word))
            return 0;
    p += n;
    if (string(s))
        snprintf(key, sizeof key, "%s %s", word, s);
    else
        snprintf(key, sizeof key, "%s", word);
    j = (*env)->NewStringUTF(env, key);
    *value = (*env)->CallIntMethod(env, engine, getFunVal, j, 0);
    (*env)->DeleteLocalRef(env, j);
    checkjava();
    return 1;
}

static jint expr(void);

static jint factor(void)
{
    jint v;
    int i;
    if (accept("-"))
        return (jint)(0u - (unsigned)factor());
    if (accept("not"))
        return !factor();
    if (accept("(")) {
        v = expr();
        expect(")");
        return v;
    }
    if (isdigit((unsigned char)*p)) {
        unsigned u = 0;
        while (isdigit((unsigned char)*p))
            u = u * 10 + (unsigned)(*p++ - '0');
        return (jint)u;
    }
    if ((i = variable()) >= 0) {
        p++;
        return vars[i];
    }
    /* these take the term that follows as their argument */
    if (accept("get_time"))
        return callint(getTime, factor(), 0);
    if (accept("get_prop"))
        return callint(getPropVal, factor(), 0);
    if (accept("get_tick_count"))
        return callint(getTime, -1, 0);
    if (accept("get_day_seconds"))
        return callint(getDaySeconds, 0, 0);
    if (function(&v))
        return v;
    error("syntax error", "");
    return 0;
}

static jint term(void)
{
    jint a = factor(), b;
    char op;
    for (;;) {
        if (accept("*"))
            a = (jint)((unsigned)a * (unsigned)factor());
        else if ((op = accept("/") ? '/' : accept("%") ? '%' : 0)) {
            if (!(b = factor()))
                error("division by zero", "");
            if (b == -1)
                a = op == '/' ? (jint)(0u - (unsigned)a) : 0;
            else
                a = op == '/' ? a / b : a % b;
        } else
            return a;
    }
}

static jint sum(void)
{
    jint a = term();
    for (;;) {
        if (accept("+"))
            a = (jint)((unsigned)a + (unsigned)term());
        else if (accept("-"))
            a = (jint)((unsigned)a - (unsigned)term());
        else
            return a;
    }
}

static jint compare(void)
{
    jint a = sum();
    for (;;) {
        if (accept("<="))
            a = a <= sum();
        else if (accept(">="))
            a = a >= sum();
        else if (accept("<>"))
            a = a != sum();
        else if (accept("<"))
            a = a < sum();
        else if (accept(">"))
            a = a > sum();
        else if (accept("="))
            a = a == sum();
        else
            return a;
    }
}

static jint conjunction(void)
{
    jint a = compare(), b;
    while (accept("and")) {
        b = compare();
        a = a && b;
    }
    return a;
}

static jint expr(void)
{
    jint a = conjunction(), b;
    while (accept("or")) {
        b = conjunction();
        a = a || b;
    }
    return a;
}

/* the index of the line ":name" */
static int label(const char *name)
{
    size_t n = strlen(name);
    int i;
    for (i = 0; i < nlines; i++) {
        const char *s = lines[i] + strspn(lines[i], " \t");
        if (*s == ':' && !strncmp(s + 1, name, n) && strchr(" \t", s[n + 1]))
            return i;
    }
    error("unknown label ", name);
    return 0;
}

static void jump(void)
{
    char name[MAXTEXT];
    if (!string(name))
        error("syntax error", "");
    pc = label(name);
}

/* moves p to the "else" of the if being skipped, or to the end of the line */
static void skipelse(void)
{
    const char *q;
    int depth = 0;
    while (skipws(), *p) {
        q = p;
        if (accept("if"))
            depth++;
        else if (accept("else")) {
            if (!depth--) {
                p = q;
                return;
            }
        } else if (*p == '"')
            p = (q = strchr(p + 1, '"')) ? q + 1 : p + strlen(p);
        else if (isword(*p))
            while (isword(*p))
                p++;
        else
            p++;
    }
}

static void statement(void)
{
    char out[1024 + 3], s[MAXTEXT];
    int v, items = 0;
    jint a;
    struct forloop *f;
    if (accept("let") || variable() >= 0) {
        if ((v = variable()) < 0)
            error("syntax error", "");
        p++;
        expect("=");
        assign(v, expr());
    } else if (accept("print")) {
        out[0] = 0;
        while (!atend()) {
            if (!string(s))
                snprintf(s, sizeof s, "%d", (int)expr());
            snprintf(out + strlen(out), 1024 - strlen(out), "%s%s", items++ ? " " : "", s);
            if (!accept(","))
                break;
        }
        strcat(out, "\r\n");
        message(out);
        checkjava();
    } else if (accept("if")) {
        a = expr();
        expect("then");
        if (!a)
            skipelse();
        if (a || accept("else")) {
            statement();
            if (accept("else"))
                p += strlen(p);
        }
    } else if (accept("goto")) {
        jump();
    } else if (accept("gosub")) {
        if (ngosub == MAXSTACK)
            error("too many nested gosubs", "");
        gosubs[ngosub++] = pc;
        jump();
    } else if (accept("return")) {
        if (!ngosub)
            error("return without gosub", "");
        pc = gosubs[--ngosub];
    } else if (accept("for")) {
        if (nfor == MAXSTACK)
            error("too many nested for loops", "");
        if ((v = variable()) < 0)
            error("syntax error", "");
        p++;
        expect("=");
        a = expr();
        expect("to");
        fors[nfor].to = expr();
        fors[nfor].step = accept("step") ? expr() : 1;
        fors[nfor].var = v;
        fors[nfor].line = pc;
        assign(v, a);
        nfor++;
    } else if (accept("next")) {
        if ((v = variable()) < 0)
            error("syntax error", "");
        p++;
        if (!nfor || (f = &fors[nfor - 1])->var != v)
            error("next without for", "");
        a = (jint)((unsigned)vars[v] + (unsigned)f->step);
        assign(v, a);
        if (f->step >= 0 ? a <= f->to : a >= f->to)
            pc = f->line;
        else
            nfor--;
    } else if (accept("sleep")) {
        callvoid(doSleep, expr(), 0);
    } else if (accept("end")) {
        pc = nlines;
    } else if (accept("set_prop")) {
        a = expr();
        accept(",");
        callvoid(setPropVal, a, expr());
    } else if (accept("playsound")) {
        expr();
        callint(getTime, -2, 0);
    } else if (function(&a)) {
        /* a camera function as a statement: its arguments are read, its value dropped */
        while (!atend()) {
            if (!string(s))
                expr();
            accept(",");
        }
    } else
        error("unknown statement", "");
}

JNIEXPORT jint JNICALL Java_UBEngine_Ninit(JNIEnv *e, jobject o)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_UBEngine_NsetScript(JNIEnv *e, jobject o, jstring script)
{
    const char *c = (*e)->GetStringUTFChars(e, script, NULL);
    char *s;
    free(text);
    free(lines);
    text = strdup(c);
    (*e)->ReleaseStringUTFChars(e, script, c);
    for (nlines = 1, s = text; (s = strchr(s, '\n')); s++)
        nlines++;
    lines = malloc(nlines * sizeof *lines);
    for (nlines = 0, s = text; s; nlines++) {
        lines[nlines] = s;
        if ((s = strchr(s, '\n')))
            *s++ = 0;
        lines[nlines][strcspn(lines[nlines], "\r")] = 0;
    }
    memset(vars, 0, sizeof vars);
    ngosub = nfor = 0;
    stopflag = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_UBEngine_NstartScript(JNIEnv *e, jobject o)
{
    jclass c = (*e)->GetObjectClass(e, o);
    env = e;
    engine = o;
    executeLine = (*e)->GetMethodID(e, c, "executeLine", "(I)V");
    setVar = (*e)->GetMethodID(e, c, "setVar", "(II)V");
    displayMsg = (*e)->GetMethodID(e, c, "displayMsg", "(Ljava/lang/String;)V");
    scriptEnded = (*e)->GetMethodID(e, c, "scriptEnded", "()V");
    doSleep = (*e)->GetMethodID(e, c, "doSleep", "(I)V");
    getFunVal = (*e)->GetMethodID(e, c, "getFunVal", "(Ljava/lang/String;I)I");
    getPropVal = (*e)->GetMethodID(e, c, "getPropVal", "(II)I");
    setPropVal = (*e)->GetMethodID(e, c, "setPropVal", "(II)V");
    getTime = (*e)->GetMethodID(e, c, "getTime", "(I)I");
    getDaySeconds = (*e)->GetMethodID(e, c, "getDaySeconds", "()I");
    pc = 0;
    if (!setjmp(fail)) {
        while (pc < nlines && !stopflag) {
            lineno = pc++;
            p = lines[lineno];
            skipws();
            if (!*p || *p == '@' || *p == ':' || accept("rem"))
                continue;
            callvoid(executeLine, lineno + 1, 0);
            if (stopflag)
                break;
            statement();
            skipws();
            if (*p)
                error("syntax error", "");
        }
    } else {
        message(errmsg);
        (*e)->ExceptionClear(e);
    }
    (*e)->CallVoidMethod(e, o, scriptEnded);
    return 0;
}

JNIEXPORT jint JNICALL Java_UBEngine_NstopScript(JNIEnv *e, jobject o)
{
    stopflag = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_UBEngine_NupdateVar(JNIEnv *e, jobject o, jint n, jint v)
{
    if (n >= 0 && n < NVARS)
        vars[n] = v;
    return 0;
}
