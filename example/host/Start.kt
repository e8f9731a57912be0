package host
fun main() {}
