/*
 * faceskin.c - stand-in for the "faceskin" native skin-analysis engine.
 *
 * The real engine (libfaceskin.so, loaded by com.brilalor.faceskin.FaceSkinEngine) is not part
 * of this repository. This file is a small, self-contained replacement that implements the JNI
 * methods the app calls and computes every value from the picture it is given (no canned
 * numbers):
 *
 *   - skin colour : mean brightness 0..255 of the picture, per pixel (R+G+B)/3, so the channel
 *                   order (RGB or BGR) does not matter;
 *   - pores       : small, compact dark spots;
 *   - wrinkles    : long, thin dark runs.
 *
 * Method: each pixel's brightness is compared with the mean of a (2*WIN_RADIUS+1)^2 window around
 * it (box filter via an integral image). Pixels clearly darker than their surroundings are marked,
 * and the marked pixels are grouped into 8-connected components. For each component the major and
 * minor axis lengths are estimated from its second moments (so diagonal lines are measured
 * correctly): a segment of n pixels gives length sqrt(12 * variance + 1) = n.
 *   - a component of PORE_MIN_AREA..PORE_MAX_AREA pixels whose major axis is at most
 *     PORE_MAX_ELONG times its minor axis is a pore;
 *   - a component whose major axis is at least WRINKLE_MIN_LEN pixels and at least
 *     WRINKLE_MIN_ELONG times its minor axis is a wrinkle;
 *   - anything else (larger blobs, edges of big dark areas) is ignored.
 *
 * Input (as the app passes it): 3 bytes per pixel, width*height pixels, row by row, no padding.
 * jWidthStride, dScale and dSkinCond are accepted but not used. Nothing is read past
 * width*height*3 bytes.
 *
 * ProcessFaceSkin returns 0 on success, or a nonzero error code (FS_ERR_*); on error every result
 * is 0. Results are kept in static state read by the Get* methods. Working buffers are
 * allocated and freed within each call. GetPoreMask and GetWrinkleMask are not implemented
 * (nothing in the app calls them).
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JDK/include -I$JDK/include/linux \
 *            -o libfaceskin.so faceskin.c
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

/* Error codes returned by ProcessFaceSkin. */
#define FS_OK              0
#define FS_ERR_ARGS       -1 /* null array, or width/height not positive */
#define FS_ERR_SHORT      -2 /* array shorter than width*height*3 bytes */
#define FS_ERR_NOMEM      -3 /* working buffers could not be allocated */
#define FS_ERR_ACCESS     -4 /* array elements could not be obtained */

/* Tuning values. */
#define WIN_RADIUS         7    /* local mean window is 15x15 pixels (clipped at the borders) */
#define DARK_MIN_CONTRAST  8.0  /* a pixel is dark if it is at least this much below ... */
#define DARK_REL_CONTRAST  0.08 /* ... and at least this fraction of the local mean below it */
#define PORE_MIN_AREA      3    /* smaller spots are treated as noise */
#define PORE_MAX_AREA      40
#define PORE_MAX_ELONG     2.0  /* major / minor axis; roughly as wide as tall */
#define WRINKLE_MIN_LEN    15.0 /* major axis length in pixels */
#define WRINKLE_MIN_ELONG  3.0  /* major / minor axis */

struct fs_result {
	int skin_color;
	int pore_cnt;
	int pore_area;
	int wrinkle_cnt;
	int wrinkle_area;
	int wrinkle_length;
};

/* Results of the last ProcessFaceSkin call (all 0 after an error). */
static struct fs_result g_res;

/* Axis lengths of a component from its pixel coordinate moments. */
static void axis_lengths(double n, double sx, double sy, double sxx, double syy, double sxy,
                         double *major, double *minor)
{
	double mx = sx / n, my = sy / n;
	double vxx = sxx / n - mx * mx;
	double vyy = syy / n - my * my;
	double vxy = sxy / n - mx * my;
	double tr = vxx + vyy;
	double disc = sqrt((vxx - vyy) * (vxx - vyy) / 4.0 + vxy * vxy);
	double l1 = tr / 2.0 + disc;
	double l2 = tr / 2.0 - disc;

	if (l1 < 0.0)
		l1 = 0.0;
	if (l2 < 0.0)
		l2 = 0.0;
	*major = sqrt(12.0 * l1 + 1.0);
	*minor = sqrt(12.0 * l2 + 1.0);
}

/*
 * Runs the analysis on a grey image (w*h bytes) and fills *res.
 * Returns FS_OK or FS_ERR_NOMEM.
 */
static int analyze(const uint8_t *gray, int w, int h, struct fs_result *res)
{
	size_t n = (size_t)w * (size_t)h;
	size_t iw = (size_t)w + 1;
	uint32_t *integ;
	uint8_t *mark;
	uint32_t *queue;
	uint64_t total = 0;
	size_t i;
	int x, y;

	/*
	 * Integral image with unsigned 32-bit wrap-around: the total may overflow for large pictures,
	 * but every window sum is far below 2^32, and modular subtraction gives it exactly.
	 */
	integ = (uint32_t *)calloc(iw * ((size_t)h + 1), sizeof(uint32_t));
	mark = (uint8_t *)calloc(n, 1);
	if (integ == NULL || mark == NULL) {
		free(integ);
		free(mark);
		return FS_ERR_NOMEM;
	}

	for (y = 0; y < h; y++) {
		uint32_t row = 0;
		const uint8_t *g = gray + (size_t)y * w;
		uint32_t *prev = integ + (size_t)y * iw;
		uint32_t *cur = integ + ((size_t)y + 1) * iw;

		for (x = 0; x < w; x++) {
			row += g[x];
			cur[x + 1] = prev[x + 1] + row;
		}
		total += row;
	}

	res->skin_color = (int)((total + n / 2) / n);

	/* Mark pixels clearly darker than the mean of their local window. */
	for (y = 0; y < h; y++) {
		int y0 = y - WIN_RADIUS < 0 ? 0 : y - WIN_RADIUS;
		int y1 = y + WIN_RADIUS >= h ? h - 1 : y + WIN_RADIUS;
		const uint32_t *top = integ + (size_t)y0 * iw;
		const uint32_t *bot = integ + ((size_t)y1 + 1) * iw;
		const uint8_t *g = gray + (size_t)y * w;
		uint8_t *m = mark + (size_t)y * w;

		for (x = 0; x < w; x++) {
			int x0 = x - WIN_RADIUS < 0 ? 0 : x - WIN_RADIUS;
			int x1 = x + WIN_RADIUS >= w ? w - 1 : x + WIN_RADIUS;
			uint32_t sum = bot[x1 + 1] - top[x1 + 1] - bot[x0] + top[x0];
			double cnt = (double)(x1 - x0 + 1) * (double)(y1 - y0 + 1);
			double mean = (double)sum / cnt;
			double diff = mean - (double)g[x];
			double thr = mean * DARK_REL_CONTRAST;

			if (thr < DARK_MIN_CONTRAST)
				thr = DARK_MIN_CONTRAST;
			if (diff >= thr)
				m[x] = 1;
		}
	}

	/*
	 * The integral image is no longer needed; its (w+1)*(h+1) entries are reused as the
	 * flood-fill queue (every pixel is queued at most once, so n entries suffice).
	 */
	queue = integ;

	for (i = 0; i < n; i++) {
		size_t head = 0, tail = 0;
		double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
		double major, minor;
		long area = 0;

		if (mark[i] != 1)
			continue;

		mark[i] = 2; /* visited */
		queue[tail++] = (uint32_t)i;
		while (head < tail) {
			size_t p = queue[head++];
			int px = (int)(p % (size_t)w);
			int py = (int)(p / (size_t)w);
			int dx, dy;

			area++;
			sx += px;
			sy += py;
			sxx += (double)px * px;
			syy += (double)py * py;
			sxy += (double)px * py;

			for (dy = -1; dy <= 1; dy++) {
				int ny = py + dy;

				if (ny < 0 || ny >= h)
					continue;
				for (dx = -1; dx <= 1; dx++) {
					int nx = px + dx;
					size_t q;

					if (nx < 0 || nx >= w)
						continue;
					q = (size_t)ny * w + (size_t)nx;
					if (mark[q] == 1) {
						mark[q] = 2;
						queue[tail++] = (uint32_t)q;
					}
				}
			}
		}

		axis_lengths((double)area, sx, sy, sxx, syy, sxy, &major, &minor);

		if (area >= PORE_MIN_AREA && area <= PORE_MAX_AREA &&
		    major <= PORE_MAX_ELONG * minor) {
			res->pore_cnt++;
			res->pore_area += (int)area;
		} else if (major >= WRINKLE_MIN_LEN && major >= WRINKLE_MIN_ELONG * minor) {
			res->wrinkle_cnt++;
			res->wrinkle_area += (int)area;
			res->wrinkle_length += (int)(major + 0.5);
		}
	}

	free(integ);
	free(mark);
	return FS_OK;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_ProcessFaceSkin(JNIEnv *env, jobject thiz,
                                                          jbyteArray jYUV422, jint jWidth,
                                                          jint jHeight, jint jWidthStride,
                                                          jdouble dScale, jdouble dSkinCond)
{
	jsize len;
	int64_t need;
	size_t n, i;
	jbyte *src;
	uint8_t *gray;
	int rc;
	struct fs_result res = { 0, 0, 0, 0, 0, 0 };

	(void)thiz;
	(void)jWidthStride;
	(void)dScale;
	(void)dSkinCond;

	g_res = res;

	if (jYUV422 == NULL || jWidth <= 0 || jHeight <= 0)
		return FS_ERR_ARGS;

	/* Pixel indices are stored in 32-bit queue entries. */
	if ((int64_t)jWidth * (int64_t)jHeight > (int64_t)UINT32_MAX)
		return FS_ERR_ARGS;

	len = (*env)->GetArrayLength(env, jYUV422);
	need = (int64_t)jWidth * (int64_t)jHeight * 3;
	if ((int64_t)len < need)
		return FS_ERR_SHORT;

	n = (size_t)jWidth * (size_t)jHeight;
	gray = (uint8_t *)malloc(n);
	if (gray == NULL)
		return FS_ERR_NOMEM;

	src = (*env)->GetByteArrayElements(env, jYUV422, NULL);
	if (src == NULL) {
		free(gray);
		return FS_ERR_ACCESS;
	}
	{
		const uint8_t *s = (const uint8_t *)src;

		for (i = 0; i < n; i++, s += 3)
			gray[i] = (uint8_t)(((unsigned)s[0] + s[1] + s[2]) / 3);
	}
	/* Read only: release without copying back. */
	(*env)->ReleaseByteArrayElements(env, jYUV422, src, JNI_ABORT);

	rc = analyze(gray, (int)jWidth, (int)jHeight, &res);
	free(gray);
	if (rc == FS_OK)
		g_res = res;
	return rc;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_GetSkinColor(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return g_res.skin_color;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_GetPoreCnt(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return g_res.pore_cnt;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_GetPoreArea(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return g_res.pore_area;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_GetWrinkleCnt(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return g_res.wrinkle_cnt;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_GetWrinkleArea(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return g_res.wrinkle_area;
}

JNIEXPORT jint JNICALL
Java_com_brilalor_faceskin_FaceSkinEngine_GetWrinkleLength(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return g_res.wrinkle_length;
}
