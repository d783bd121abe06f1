package online.cyradex.android

/** Сообщает, что перед перепиской нужно сверить коды перечисленных устройств. */
internal class VerifyDevices(val devices: List<CryptoDevice>) :
    Exception("Сверьте коды устройств перед перепиской")
