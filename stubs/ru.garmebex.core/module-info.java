// Stand-in for the application server module, which this repo does not hold (see README).
module ru.garmebex.core {
}
