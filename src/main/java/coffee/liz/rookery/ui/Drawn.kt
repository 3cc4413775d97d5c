package coffee.liz.rookery.ui
