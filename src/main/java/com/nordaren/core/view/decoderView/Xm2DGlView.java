/*
 * Exposes a TextureView as the surface provider for video rendering, acting as its own
 * SurfaceTexture listener, render holder, renderer and decoder view. When the view's texture
 * becomes available it wraps it in a Surface and a RenderSurface. getSurface hands that
 * RenderSurface out, and destroying the texture releases and clears it. The surface and
 * textureSurface fields are always set together and cleared together. Most other interface methods
 * do nothing or return a fixed value.
 */
package com.nordaren.core.view.decoderView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.nordaren.core.sysInterface.OnPtzPositionListener;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;

public class Xm2DGlView extends TextureView implements TextureView.SurfaceTextureListener,RenderHolder,DecoderView, Renderer
{
    /**
     * RenderSurface built over textureSurface and returned by getSurface; it is null before the
     * first texture arrives and again after the texture is destroyed.
     */
    private RenderSurface surface;
    /**
     * Surface wrapping the current SurfaceTexture, kept in its own field so that
     * onSurfaceTextureDestroyed can release it.
     */
    private Surface textureSurface;
    public Xm2DGlView(Context context, AttributeSet attrs){
        super(context,attrs);
        // Registering this view as its own listener is what lets the texture callbacks below fill
        // and clear the surface fields; without it, getSurface would always return null.
        this.setSurfaceTextureListener(this);
    }

    public void setPTZCtrlEnable(boolean enable){

    }

    public void setOnPtzPlayListener(OnImagePlayListener listener){

    }

    @Override
    public void setOnPtzCtrlListener(OnPtzCtrlListener listener){

    }

    @Override
    public void setOnPtzPositionListener(OnPtzPositionListener listener){

    }

    @Override
    public void setOnGLModelEnableListener(OnGlModelEnableListener l){

    }

    @Override
    public void setOnGlRegionChangeListener(OnGlRegionChangeListener l){

    }

    public int getCurSwitchMode(){
        return 0;
    }
    @Override
    public void setDecodeWithFFmpeg(boolean is){

    }
    @Override
    public void setEncryption(boolean encryption){
    }


    @Override
    public void onResume(){


    }

    @Override
    public void onPause(){

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The available texture is wrapped while no RenderSurface is held; the field is cleared
        // when the texture is destroyed, so a later texture gets a new RenderSurface.
        if(surface == null){
            textureSurface = new Surface(surfaceTexture);
            surface = new RenderSurface(textureSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself when the view
        // detaches.
        if (textureSurface != null) {
            // Releases the wrapping Surface before the reference is dropped; the SurfaceTexture
            // itself is left to the view because the method returns true.
            textureSurface.release();
            textureSurface = null;
        }
        this.surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
    @Override
    public void setSurfaceDelegate(GlEvent event, Object obj) {

    }

    @Override
    public void rebuildTextureSurface(boolean sync) {

    }

    @Override
    public void hideTimeboard() {

    }

    @Override
    public boolean switchTexture(int w, int h) {
        // Reports success for any width and height without changing state. XmFFmpegDecoder calls
        // it with 6 and the chosen surface id (1 or 2) whenever it picks a surface.
        return true;
    }

    @Override
    public void prepare() {

    }

    @Override
    public boolean setViewOffset(int type){
        return false;
    }

    @Override
    public boolean setPanoPath(String url) {
        return false;
    }

    @Override
    public boolean setStreamRenderEnabled(boolean sync) {
        return false;
    }

    @Override
    public void setScreenBand(boolean sync) {

    }

    /**
     * Both getters return this same object, so callers reach rendering and surface access through
     * the view itself.
     */
    @Override
    public Renderer getRender() {
        return this;
    }

    @Override
    public RenderHolder getRenderHoler() {
        return this;
    }

    @Override
    public boolean setTexBitmap(Bitmap b) {
        return false;
    }

    @Override
    public void onYUVFrameAvailable() {

    }

    @Override
    public boolean setTexBytes(byte[] data) {
        return false;
    }

    @Override
    public boolean setPlayModel(int mode) {
        return false;
    }

    public boolean a(long value, long arg) {
        return false;
    }

    /**
     * The index is ignored, so indexes 1 and 2 yield the same RenderSurface. When a decoder
     * already holds it, querySurface sees getSurface(1) equal to its surface, takes id 2 and
     * receives the same object. Before any texture exists both calls return null.
     */
    @Override
    public RenderSurface getSurface(int index) {
        return surface;
    }

    @Override
    public void stopDecode() {

    }

    @Override
    public void release() {

    }

    @Override
    public void setPTZPanoEnable(boolean enable){

    }

    @Override
    public String getPanoPosiPan(){
        // Pan and tilt are both reported as empty strings.
        return "";
    }

    @Override
    public String getPanoPosiTilt(){
        return "";
    }

    @Override
    public void setDecoder(DecoderConfig decoder) {

    }

    @Override
    public boolean setTexPath(String pathName) {
        return false;
    }

    @Override
    public void destroyView() {

    }

    @Override
    public boolean requestClear() {
        return false;
    }

    public boolean a(String pathName, int height, int width) {
        return false;
    }

    public boolean f() {
        return false;
    }

    @Override
    public void setRenderEnable(boolean enable) {

    }
}
