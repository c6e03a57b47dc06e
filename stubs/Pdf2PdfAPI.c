/* Stand-in for the native library Pdf2PdfAPI (libPdf2PdfAPI.so): converts to PDF/A and exports text through
 * Ghostscript, only keeps settings and metadata, refuses every licence key, has no OCR and signs nothing. */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

#define FN(cls, T, name, ...) JNIEXPORT T JNICALL Java_com_obbetra_pdf2pdf_##cls##_##name(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define M(T, name, ...) FN(Pdf2PdfAPI, T, name, ##__VA_ARGS__)
#define S(cls) ((cls *) self(e, o))

#define API_PAIRS(X) X(jboolean, SubsetFonts) X(jboolean, EmbedT1asCFF) X(jboolean, RemoveSignatures) \
	X(jint, ImageQuality) X(jboolean, AnalyzeOnly) X(jboolean, ConvertAlways) X(jboolean, PostAnalyze) \
	X(jboolean, ReportDetails) X(jboolean, ReportSummary) X(jint, Compliance) X(jboolean, AllowDowngrade) \
	X(jboolean, AllowUpgrade) X(jint, ConversionErrorMask) X(jboolean, FlattenSignatures) X(jboolean, NoCache) \
	X(jboolean, OCRReembedImages) X(jboolean, OCRDeskewImage) X(jboolean, OCREmbedBarcodes) \
	X(jboolean, OCRRotatePage) X(jfloat, OCRResolutionDPI) X(jfloat, OCRThresholdDPI) \
	X(jboolean, OCRBitonalRecognition) X(jint, OCRMode) X(jboolean, Linearize)
#define API_REFS(X) X(OutputIntentProfile) X(ColorSpaceProfile) X(ToUnicodeFile) X(OCRLanguages) X(OCRParams) X(info)
#define SIG_PAIRS(X) X(jint, PageNo) X(jfloat, FontSize1) X(jfloat, FontSize2) X(jfloat, LineWidth) \
	X(jint, StrokeColor) X(jint, FillColor) X(jboolean, EmbedRevocationInfo) X(jint, StoreLocation)
#define SIG_REF_PAIRS(X) X(Rect) X(ImageFileName) X(Name) X(Issuer) X(SerialNumber) X(Provider) X(Store) \
	X(TimeStampURL) X(TimeStampCredentials) X(Reason) X(ContactInfo) X(Location) X(FontName1) X(FontName2) \
	X(Text1) X(Text2) X(SignerFingerprint) X(SignerFingerprintStr)
#define SIG_REFS(X) SIG_REF_PAIRS(X) X(Font1Mem) X(Font2Mem)

#define FIELD(T, N) T N;
#define REF(N) jobject N;
typedef struct { API_PAIRS(FIELD) API_REFS(REF) int code, session; char message[512], *last; } Pdf2PdfAPI;
typedef struct { SIG_PAIRS(FIELD) SIG_REFS(REF) } Signature;
typedef char Text[4096];

static jfieldID handle(JNIEnv *e, jobject o)
{
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "_handle", "J");
}

static void *self(JNIEnv *e, jobject o)
{
	return (void *) (intptr_t) (*e)->GetLongField(e, o, handle(e, o));
}

static void keep(JNIEnv *e, jobject *slot, jobject v)
{
	(*e)->DeleteGlobalRef(e, *slot);
	*slot = v ? (*e)->NewGlobalRef(e, v) : NULL;
}

/* NULL for null or too long */
static char *utf(JNIEnv *e, jstring j, Text t)
{
	jsize n = j ? (*e)->GetStringUTFLength(e, j) : sizeof(Text);
	if (n >= sizeof(Text))
		return NULL;
	(*e)->GetStringUTFRegion(e, j, 0, (*e)->GetStringLength(e, j), t);
	t[n] = 0;
	return t;
}

static int is(const char *path, int dir)
{
	struct stat st;
	return path && !stat(path, &st) && (dir ? S_ISDIR(st.st_mode) : S_ISREG(st.st_mode) && !access(path, R_OK));
}

static int readable(JNIEnv *e, jstring j, int dir)
{
	Text t;
	return is(utf(e, j, t), dir);
}

/* Returns whether there is no error */
static jboolean fail(Pdf2PdfAPI *s, int code, const char *format, const char *arg)
{
	s->code = code;
	snprintf(s->message, sizeof s->message, code ? format : "", arg ? arg : "null");
	return !code;
}

#define GET(cls, T, N) FN(cls, T, get##N) { return S(cls)->N; }
#define SET(cls, T, N) FN(cls, void, set##N, T v) { S(cls)->N = v; }
#define SETREF(cls, N) FN(cls, void, set##N, jobject v) { keep(e, &S(cls)->N, v); }
#define API_PAIR(T, N) GET(Pdf2PdfAPI, T, N) SET(Pdf2PdfAPI, T, N)
#define SIG_PAIR(T, N) GET(Signature, T, N) SET(Signature, T, N)
#define SIG_REF_GET(N) GET(Signature, jobject, N)
#define SIG_REF_SET(N) SETREF(Signature, N)
API_PAIRS(API_PAIR)
SIG_PAIRS(SIG_PAIR)
SIG_REF_PAIRS(SIG_REF_GET)
SIG_REFS(SIG_REF_SET)
GET(Pdf2PdfAPI, jobject, OutputIntentProfile)
GET(Pdf2PdfAPI, jobject, ColorSpaceProfile)
SETREF(Pdf2PdfAPI, ToUnicodeFile)

#define KEEP(N, result) M(jboolean, set##N, jstring v) { jboolean r = result; keep(e, &S(Pdf2PdfAPI)->N, v); return r; }
KEEP(OutputIntentProfile, readable(e, v, 0))
KEEP(ColorSpaceProfile, readable(e, v, 0))
KEEP(OCRLanguages, JNI_TRUE)
KEEP(OCRParams, JNI_TRUE)

#define DROP(N) (*e)->DeleteGlobalRef(e, s->N);
#define LIFETIME(cls, REFS, ...) \
	FN(cls, jboolean, createObject) { cls *s = calloc(1, sizeof *s); (*e)->SetLongField(e, o, handle(e, o), (intptr_t) s); return s != NULL; } \
	FN(cls, void, destroyObject) { cls *s = self(e, o); if (!s) return; REFS(DROP) __VA_ARGS__ free(s); (*e)->SetLongField(e, o, handle(e, o), 0); }
LIFETIME(Signature, SIG_REFS)
LIFETIME(Pdf2PdfAPI, API_REFS, free(s->last);)

M(void, initialize, jstring version) {}
M(void, terminate) {}
M(jboolean, setLicenseKey, jstring key) { return JNI_FALSE; }
M(jboolean, getLicenseIsValid) { return JNI_FALSE; }
M(jint, getErrorCode) { return S(Pdf2PdfAPI)->code; }
M(jstring, getErrorMessage) { return (*e)->NewStringUTF(e, S(Pdf2PdfAPI)->message); }
M(jint, getConversionErrors) { return 0; }

/* Runs gs, PDF/A when part is given */
static int gs(char *device, char *part, char *in, char *out, char *log)
{
	Text file;
	char *argv[] = { "gs", "-dBATCH", "-dNOPAUSE", device, file, part, "-dPDFACompatibilityPolicy=1",
		"-sColorConversionStrategy=RGB", in, NULL };
	posix_spawn_file_actions_t fa;
	pid_t pid;
	int status = -1;
	snprintf(file, sizeof file, "-sOutputFile=%s", out ? out : "");
	if (!part)
		argv[5] = in, argv[6] = NULL;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 1, log, O_WRONLY | O_CREAT | O_TRUNC, 0600);
	posix_spawn_file_actions_adddup2(&fa, 1, 2);
	if (!posix_spawnp(&pid, "gs", &fa, NULL, argv, NULL))
		waitpid(pid, &status, 0);
	posix_spawn_file_actions_destroy(&fa);
	return status;
}

static jboolean pdfa(Pdf2PdfAPI *s, char *in, char *out, char *conformance, char *log)
{
	char part[] = "-dPDFA=0";
	if (!is(in, 0))
		return fail(s, 1, "Cannot read input file %s.", in);
	if (!conformance || strncmp(conformance, "PDF/A-", 6) || conformance[6] < '1' || conformance[6] > '3')
		return fail(s, 2, "Conformance %s is not supported.", conformance);
	part[7] = conformance[6];
	return fail(s, gs("-sDEVICE=pdfwrite", part, in, out, log) ? 3 : 0, "Ghostscript could not convert %s.", in);
}

M(jboolean, convert, jstring infile, jstring outfile, jstring conformance, jstring configpath)
{
	Pdf2PdfAPI *s = self(e, o);
	Text in, out, c;
	jboolean ok = pdfa(s, utf(e, infile, in), utf(e, outfile, out), utf(e, conformance, c), "/dev/null");
	if (ok)
		free(s->last), s->last = strdup(out);
	return ok;
}

static jbyteArray slurp(JNIEnv *e, char *path)
{
	struct stat st;
	FILE *f = fopen(path, "rb");
	jbyteArray a = (*e)->NewByteArray(e, f && !fstat(fileno(f), &st) ? st.st_size : 0);
	jbyte *b = (*e)->GetByteArrayElements(e, a, NULL);
	if (f)
		fread(b, 1, (*e)->GetArrayLength(e, a), f), fclose(f);
	(*e)->ReleaseByteArrayElements(e, a, b, 0);
	return a;
}

/* {PDF/A or null, what gs printed} */
M(jobjectArray, convertMem, jbyteArray pdfIn, jstring conformance)
{
	Pdf2PdfAPI *s = self(e, o);
	char dir[] = "/tmp/pdf2pdfXXXXXX", in[32], out[32], log[32];
	jobjectArray r = (*e)->NewObjectArray(e, 2, (*e)->FindClass(e, "[B"), NULL);
	jboolean ok = mkdtemp(dir) ? JNI_FALSE : fail(s, 3, "Cannot create folder %s.", dir);
	Text c;
	FILE *f;
	snprintf(in, sizeof in, "%s/in.pdf", dir);
	snprintf(out, sizeof out, "%s/out.pdf", dir);
	snprintf(log, sizeof log, "%s/log.txt", dir);
	if (!pdfIn)
		fail(s, 1, "No input document.", "");
	else if ((f = fopen(in, "wb"))) {
		jbyte *b = (*e)->GetByteArrayElements(e, pdfIn, NULL);
		fwrite(b, 1, (*e)->GetArrayLength(e, pdfIn), f);
		fclose(f);
		(*e)->ReleaseByteArrayElements(e, pdfIn, b, JNI_ABORT);
		ok = pdfa(s, in, out, utf(e, conformance, c), log);
	}
	(*e)->SetObjectArrayElement(e, r, 0, ok ? slurp(e, out) : NULL);
	(*e)->SetObjectArrayElement(e, r, 1, slurp(e, log));
	unlink(in), unlink(out), unlink(log), rmdir(dir);
	return r;
}

M(jboolean, convertMem2, jbyteArray pdfIn, jstring conformance)
{
	jobjectArray r = Java_com_obbetra_pdf2pdf_Pdf2PdfAPI_convertMem(e, o, pdfIn, conformance);
	jobject pdf = (*e)->GetObjectArrayElement(e, r, 0);
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, "_pdf", "[B"), pdf);
	(*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, "_log", "[B"), (*e)->GetObjectArrayElement(e, r, 1));
	return pdf != NULL;
}

M(jboolean, ExportText, jstring textfile)
{
	Pdf2PdfAPI *s = self(e, o);
	Text t;
	char *p = utf(e, textfile, t);
	if (!s->last)
		return fail(s, 5, "No document has been converted.", "");
	return fail(s, gs("-sDEVICE=txtwrite", NULL, s->last, p, "/dev/null") ? 3 : 0, "Cannot export text to %s.", p);
}

static jboolean attach(JNIEnv *e, jobject o, jstring path)
{
	Text t;
	char *p = utf(e, path, t);
	return fail(self(e, o), !is(p, 0), "Cannot read file %s.", p);
}

#define ASSOCIATED jstring rel, jint page, jstring annotation, jstring ocState, jstring filter, jobject moddate
M(jboolean, setMetadata, jstring path) { return attach(e, o, path); }
M(jboolean, addEmbeddedFile, jstring path, jstring rel) { return attach(e, o, path); }
M(jboolean, addAssociatedFile, jstring path, ASSOCIATED) { return attach(e, o, path); }
M(jboolean, addZUGFeRDXml, jstring path) { return attach(e, o, path); }
M(jboolean, addAssociatedFileMem, jbyteArray mem, ASSOCIATED) { return mem != NULL; }
M(jboolean, addZUGFeRDXmlMem, jbyteArray xml) { return xml != NULL; }
M(jboolean, setMetadataStream, jobject stream) { return stream != NULL; }
M(jboolean, addSignature, jobject signature) { return signature != NULL; }
M(jboolean, addFontDirectory, jstring path) { return readable(e, path, 1); }

static jobject info(JNIEnv *e, jobject o, char *name, char *sig, jstring key, jstring value)
{
	Pdf2PdfAPI *s = self(e, o);
	jclass c = (*e)->FindClass(e, "java/util/HashMap");
	if (!s->info)
		s->info = (*e)->NewGlobalRef(e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V")));
	return key ? (*e)->CallObjectMethod(e, s->info, (*e)->GetMethodID(e, c, name, sig), key, value) : NULL;
}

M(void, setInfoEntry, jstring key, jstring value) { info(e, o, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", key, value); }
M(jstring, getInfoEntry, jstring key) { return info(e, o, "get", "(Ljava/lang/Object;)Ljava/lang/Object;", key, NULL); }

M(jboolean, beginSession, jstring name)
{
	Pdf2PdfAPI *s = self(e, o);
	return !s->session && name && (*e)->GetStringLength(e, name) ? (s->session = 1) : JNI_FALSE;
}

M(jboolean, endSession)
{
	Pdf2PdfAPI *s = self(e, o);
	return s->session ? !(s->session = 0) : JNI_FALSE;
}

M(jboolean, testSession) { return S(Pdf2PdfAPI)->session; }
M(jboolean, setSessionPropertyString, jstring n, jstring v) { return S(Pdf2PdfAPI)->session; }
M(jboolean, setSessionPropertyBytes, jstring n, jbyteArray v) { return S(Pdf2PdfAPI)->session; }
M(jint, getOCRPluginCount) { return 0; }
M(jstring, getOCRPluginName, jint index) { return NULL; }
M(jboolean, setOCREngine, jstring name) { return fail(self(e, o), 4, "No OCR engine is available.", ""); }
