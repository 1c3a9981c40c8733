interface StreamCallback {
    public void onStart();

    public void onFinish();

    public void onError(Exception e);
}
